/*
 * Launches First under Robolectric from different stored states and checks which activity it
 * starts next: onboarding for a new user, PinActivity when a PIN is stored, and MainActivity once
 * onboarding is done. It also checks how launch treats the notification6 flag, and that launch
 * still reaches MainActivity when the counts reply cannot be read.
 */
package com.fenlaro.aa12steptoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FirstTest extends AppTestBase {

    @Test
    public void newUserIsSentToOnboarding() {
        First first = Robolectric.buildActivity(First.class).setup().get();

        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        // On a fresh install the launch itself switches notification6 on.
        assertTrue(_Functions.getFlag(context, "notification6"));
    }

    @Test
    public void notificationChoiceSurvivesALaunch() {
        // With notification7 already set, the launch must keep the stored false value of
        // notification6 instead of switching it on again.
        _Functions.setFlag(context, "notification6", false);
        _Functions.setFlag(context, "notification7", true);

        Robolectric.buildActivity(First.class).setup();

        assertTrue(!_Functions.getFlag(context, "notification6"));
    }

    @Test
    public void storedPinLeadsToPinScreen() {
        _Functions.setFlag(context, "onboarding", true);
        _Functions.setKeyData(context, "PIN", "1234");

        First first = Robolectric.buildActivity(First.class).setup().get();

        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), next.getComponent().getClassName());
        // The PIN screen is opened with action 5, the same action PinActivityTest uses to unlock
        // with a stored PIN.
        assertEquals(5, next.getIntExtra("action", 0));
    }

    @Test
    public void signedInUserSyncsCountsThenGoesOn() throws Exception {
        int id = signUpOnServer("first@example.com", "secret");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("accountid", id).apply();
        _Functions.setFlag(context, "onboarding", true);

        First first = Robolectric.buildActivity(First.class).setup().get();

        // The move to MainActivity follows the server reply, so the test polls with waitFor
        // instead of reading the next activity straight after setup.
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // During launch, the email registered on the server is copied into local key data.
        assertEquals("first@example.com", _Functions.getKeyData(context, "email"));
    }

    @Test
    public void unreadableCountsStillGoOn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("accountid", 7).apply();
        _Functions.setFlag(context, "onboarding", true);
        // Each reply is unusable in a different way: a bare word, text that is not JSON, an object
        // with no fields, and an icon set to null. Launch must still reach MainActivity for every
        // one.
        for (String reply : new String[]{"none", "not json", "[ { } ]", "[{\"icon\":null}]"}) {
            answerEveryRequestWith(reply);
            First first = Robolectric.buildActivity(First.class).setup().get();
            waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
            // The reply is the assertion message, so a failure names the reply that caused it.
            assertEquals(reply, MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
